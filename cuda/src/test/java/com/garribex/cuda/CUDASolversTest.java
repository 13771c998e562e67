/*
 * Checks that CUDASolvers.initialize returns false and leaves useCUDA false, both on this machine
 * and with os.name set to a Windows name.
 */
package com.garribex.cuda;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class CUDASolversTest {

	@Test
	void initializeOnThisMachineLeavesCudaOff() {
		assertFalse(CUDASolvers.initialize());
		assertFalse(CUDASolvers.useCUDA);
	}

	@Test
	void initializeOnWindowsWithoutTheNativeLibrariesLeavesCudaOff() {
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 11");
		try {
			assertFalse(CUDASolvers.initialize());
		} finally {
			// Restored so that later code sees the real value.
			System.setProperty("os.name", os);
		}
		assertFalse(CUDASolvers.useCUDA);
	}
}
