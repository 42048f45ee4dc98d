package com.bradevia.app;

/** Puente JNI a la biblioteca nativa bradevia_llama. */
final class LlamaBridge {
    /**
     * False when the native library failed to load. Check it before calling any native method.
     */
    static boolean loaded;
    static {
        // Throwable is needed because a load failure is an Error (UnsatisfiedLinkError), not an
        // Exception.
        try { System.loadLibrary("bradevia_llama"); loaded = true; }
        catch (Throwable t) { loaded = false; }
    }

    /** Carga un modelo y devuelve un handle. */
    static native long load(String modelPath, int nThreads, int nCtx);

    /** Adjunta el proyector de visión al modelo cargado. */
    static native boolean attachVision(long handle, String mmprojPath, int nThreads);

    /** Chat de texto: roles/contents en paralelo. */
    static native String chat(long handle, String[] roles, String[] contents, int maxTokens, float temperature);

    /** Describe una imagen (en bytes) según el prompt. */
    static native String see(long handle, byte[] imageBytes, String prompt, int maxTokens);

    static native void free(long handle);

    private LlamaBridge() {}
}
