package com.garribex.cuda;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CUDASolversTest {

	@Test
	void initializeOnThisMachineLeavesCudaOff() {
		assertFalse(CUDASolvers.initialize());
		assertFalse(CUDASolvers.useCUDA);
	}

	@Test
	void missingNativeLibraryIsAnIOException() {
		assertThrows(IOException.class, () -> NativeUtils.loadLibraryFromJar("/native/cudasolvers.dll"));
	}
}
