/**
 * Exports the CUDA solver package to other modules.
 */
module com.garribex.cuda {
	exports com.garribex.cuda;
}
