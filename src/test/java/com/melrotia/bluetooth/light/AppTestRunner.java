package com.melrotia.bluetooth.light;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Runs a test of the app in Robolectric and, when it is over, lets the work it started end
 * (AppRun.settle) before Robolectric takes the app down, so that no late reply of one test
 * lands in the next test of the class.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // AppRun as the test's own sandbox loaded it
            bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass(AppRun.class.getName()).getMethod("settle").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
