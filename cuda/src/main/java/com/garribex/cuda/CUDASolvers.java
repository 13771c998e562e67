/*
 * Loads native CUDA libraries bundled in the jar and exposes native calls for driver and runtime
 * versions, a capability check and a CSR-based sparse Cholesky solve. Call initialize first; it
 * sets the shared static useCUDA flag only when loading succeeds and the device check passes.
 */
package com.garribex.cuda;

import java.io.IOException;

public class CUDASolvers {
	static public boolean useCUDA = false;
	
	static public boolean initialize() {
		try {
			// On other operating systems nothing is loaded and false is returned.
			if (System.getProperty("os.name").contains("Windows")) {
				NativeUtils.loadLibraryFromJar("/native/nvJitLink_120_0.dll");
				NativeUtils.loadLibraryFromJar("/native/cublasLt64_12.dll");
				NativeUtils.loadLibraryFromJar("/native/cublas64_12.dll");
				NativeUtils.loadLibraryFromJar("/native/cusolver64_11.dll");
				NativeUtils.loadLibraryFromJar("/native/cusparse64_12.dll");
				NativeUtils.loadLibraryFromJar("/native/cudasolvers.dll");

				// CUDACapable is an instance method, so a temporary instance is created.
				CUDASolvers cudaSolvers = new CUDASolvers();
				if (!cudaSolvers.CUDACapable())
					return false;

				useCUDA = true;
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public native int  getCUDADriverVersion();
	public native int  getCUDARuntimeVersion();
	public native boolean CUDACapable();

	/**
	 * Native Cholesky-based sparse solver; the matrices are passed in CSR form
	 * (row offsets, column indices, values, row count, non-zero count).
	 */
	public native float[] solveCholeskyXY(int[] rows, int[] cols, float[] vals,
										  int source_a_rows, int source_a_nnz,
										  float[] b, float[] x,
										  int[] P_inv, int[] Px, float[] prex,
										  int preb, int postx, float[] pc, float[] w);
}
