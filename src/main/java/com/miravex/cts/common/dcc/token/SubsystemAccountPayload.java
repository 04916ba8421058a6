/*
 * Holds the nested ssid and said pair inside a token payload, with named constructor parameters
 * for binding and null defaults from the no-args constructor.
 */
package com.miravex.cts.common.dcc.token;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor(force=true)
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({"ssid", "said"})))
public class SubsystemAccountPayload {

	private String ssid;
	private String said;

}
