package io.rensafen.dev.services.core.registration;

import org.springframework.beans.factory.aot.BeanRegistrationExcludeFilter;
import org.springframework.beans.factory.support.RegisteredBean;

/**
 * Spring AOT Bean Registration Exclude Filter that excludes the dev services beans marked
 * with the {@code AOT_EXCLUDED} bean attribute from AOT processing.
 */
class DevServicesBeanRegistrationExcludeFilter implements BeanRegistrationExcludeFilter {

	/**
	 * Beans without the AOT_EXCLUDED attribute on their merged definition return false and are
	 * still processed ahead of time.
	 */
	@Override
	public boolean isExcludedFromAotProcessing(RegisteredBean registeredBean) {
		return DevServicesRegistry.BeanAttribute.AOT_EXCLUDED.isPresent(registeredBean.getMergedBeanDefinition());
	}

}
