/*
 * Spring configuration that chooses the HSM implementation. It declares a lazy bean named Thales,
 * and the hsmInterface bean looks up whichever HSMInterface bean has the name given by the
 * configured HSM type.
 */
package com.miravex.cts.common.dcc.hsm;

import com.miravex.cts.common.dcc.util.StringUtil;
import com.miravex.cts.util.ICryptoSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Configuration
@Component
public class HSMFactory {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ICryptoSettings cryptoSettings;

    /**
     * Lazy, so the Thales instance is created only when first requested, for example by the lookup
     * in getHSMInterface.
     */
    @Bean(name = "Thales")
    @Lazy
    public HSMInterface getThales() {
        return new ThalesHSMInterface();
    }

    @Bean(name = "hsmInterface")
    public HSMInterface getHSMInterface() {
        HSMInterface hsmInterface = null;
        // A type of "Thales" resolves to the ThalesHSMInterface bean above. When
        // StringUtil.isEmpty reports the type as empty, no lookup happens and the hsmInterface
        // bean is null.
        String type = cryptoSettings.getHsmType();
        if (!StringUtil.isEmpty(type)) {
            hsmInterface = context.getBean(type, HSMInterface.class);
            if (hsmInterface == null)
                throw new IllegalArgumentException("Invalid HSM type : " + cryptoSettings.getHsmType());
        }
        return hsmInterface;
    }

}
