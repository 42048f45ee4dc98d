package com.bradevia.app;

import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

// IA local en el teléfono: carga un modelo GGUF con LlamaBridge, chatea, describe imágenes y lo
// libera.
@CapacitorPlugin(name = "BradeviaLocalAi")
public class LocalAiPlugin extends Plugin {
    // Handle of the loaded model; 0 means no model is loaded.
    private long handle = 0;

    @PluginMethod
    public void available(PluginCall call) {
        call.resolve(new JSObject().put("available", LlamaBridge.loaded).put("loaded", handle != 0));
    }

    @PluginMethod
    public void load(PluginCall call) {
        if (!LlamaBridge.loaded) { call.reject("La IA local no está disponible en este teléfono"); return; }
        int threads = call.getInt("threads", 4);
        // Only one model fits in memory, so the old one is freed before the new one loads.
        if (handle != 0) { LlamaBridge.free(handle); handle = 0; }
        long h = LlamaBridge.load(call.getString("model", ""), threads, call.getInt("ctx", 2048));
        if (h == 0) { call.reject("No se pudo cargar el modelo"); return; }
        handle = h;
        String mmproj = call.getString("mmproj");
        boolean vision = mmproj != null && LlamaBridge.attachVision(h, mmproj, threads);
        call.resolve(new JSObject().put("vision", vision));
    }

    @PluginMethod
    public void chat(PluginCall call) {
        if (handle == 0) { call.reject("No hay ningún modelo cargado"); return; }
        JSArray msgs = call.getArray("messages", new JSArray());
        String[] roles = new String[msgs.length()], contents = new String[msgs.length()];
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            roles[i] = m.optString("role", "user");
            contents[i] = m.optString("content", "");
        }
        String text = LlamaBridge.chat(handle, roles, contents,
            call.getInt("maxTokens", 512), call.getFloat("temperature", 0.7f));
        call.resolve(new JSObject().put("text", text));
    }

    @PluginMethod
    public void see(PluginCall call) {
        if (handle == 0) { call.reject("No hay ningún modelo cargado"); return; }
        String img = call.getString("image", "");
        byte[] bytes;
        // A data URL such as captureScreen's carries the Base64 after the comma; bare Base64 has none.
        try { bytes = Base64.decode(img.substring(img.indexOf(',') + 1), Base64.DEFAULT); }
        catch (IllegalArgumentException e) { call.reject("Imagen no válida"); return; }
        String text = LlamaBridge.see(handle, bytes, call.getString("prompt", "Describe la imagen"),
            call.getInt("maxTokens", 256));
        call.resolve(new JSObject().put("text", text));
    }

    @PluginMethod
    public void free(PluginCall call) {
        if (handle != 0) LlamaBridge.free(handle);
        handle = 0;
        call.resolve();
    }
}
