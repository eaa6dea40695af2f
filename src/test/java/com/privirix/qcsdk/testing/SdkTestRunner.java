package com.privirix.qcsdk.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

import standin.server.StandInServer;

/**
 * Robolectric with the stand-in server: the server starts once per JVM, before the SDK's classes
 * load, and the qcsdk.host setting points ServerUrls and ReportConfig at it. The sandbox shares
 * the server's classes with this runner, so tests reach the same server through {@link #SERVER}.
 */
public class SdkTestRunner extends RobolectricTestRunner {
    public static final StandInServer SERVER;

    static {
        try {
            SERVER = new StandInServer().start(0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("qcsdk.host", SERVER.baseUrl());
    }

    public SdkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.")
                .doNotAcquireClass(SdkTestRunner.class)
                .build();
    }
}
