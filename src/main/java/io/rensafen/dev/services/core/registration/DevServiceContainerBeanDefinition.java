/*
 * Bean definition for a Dev Service container that reports no image name. Its annotations start
 * empty and are replaced by whatever setAnnotations last stored.
 */
package io.rensafen.dev.services.core.registration;

import java.lang.annotation.Annotation;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.testcontainers.beans.TestcontainerBeanDefinition;
import org.springframework.core.annotation.MergedAnnotations;

/**
 * A {@code GenericBeanDefinition} for a Dev Service container, exposing its merged annotations.
 */
final class DevServiceContainerBeanDefinition extends GenericBeanDefinition implements TestcontainerBeanDefinition {

    /**
     * Starts as an empty set, so getAnnotations returns a non-null value even if setAnnotations is
     * never called.
     */
    private MergedAnnotations mergedAnnotations = MergedAnnotations.from(new Annotation[0]);

    /**
     * No container image name is reported.
     */
    @Override
    public @Nullable String getContainerImageName() {
        return null;
    }

    @Override
    public MergedAnnotations getAnnotations() {
        return mergedAnnotations;
    }

    public void setAnnotations(MergedAnnotations annotations) {
        this.mergedAnnotations = annotations;
    }

}
