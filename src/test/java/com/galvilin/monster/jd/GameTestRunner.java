/*
 * Test runner used by every test class here. It changes only how the sandbox class loader treats
 * one package and otherwise behaves as RobolectricTestRunner.
 */
package com.galvilin.monster.jd;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from the build's httpclient: android-all carries a few
 * old classes of that package (hostname verifiers, params) that httpclient 4.5 cannot run with.
 */
public class GameTestRunner extends RobolectricTestRunner {

	public GameTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage makes the sandbox take org.apache.http classes from the parent test
		// class path instead of loading its own copies; the trailing dot limits the match to that
		// package and its subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
