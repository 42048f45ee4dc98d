/*
 * Drives the BradeviaLocalAi plug-in through the page bridge: a model and a vision projector are
 * loaded from temporary files, then come a chat, an image description and a free. A second test
 * checks that a file that is not a model is rejected. Each call goes through Page.call, so answers
 * carry success and then data or error, and the plug-in keeps one loaded model across the calls
 * made to the same activity.
 */
package com.bradevia.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalAiTest {
    private static JSONObject ai(MainActivity a, String method, String options) {
        return Page.call(a, "BradeviaLocalAi", method, options);
    }

    /**
     * Writes the text as a temporary .gguf file and returns its path for load; the suffix alone
     * does not make a file load, as the second test shows.
     */
    private static String file(String name, String bytes) throws Exception {
        File f = File.createTempFile(name, ".gguf");
        Files.write(f.toPath(), bytes.getBytes("UTF-8"));
        return f.getAbsolutePath();
    }

    @Test
    public void loadChatSeeAndFree() throws Exception {
        MainActivity a = Page.main();
        assertTrue(ai(a, "available", "{}").getJSONObject("data").getBoolean("available"));
        String model = file("model", "GGUF\3\0\0\0weights");
        JSONObject load = ai(a, "load", "{model:'" + model + "',mmproj:'" + file("mmproj", "GGUF-proj") + "'}");
        // vision is true only because an mmproj path was given and attaching it succeeded; the
        // answer is put in the message if it fails.
        assertTrue(load.toString(), load.getJSONObject("data").getBoolean("vision"));
        assertTrue(ai(a, "available", "{}").getJSONObject("data").getBoolean("loaded"));

        JSONObject chat = ai(a, "chat", "{messages:[{role:'system',content:'Sé breve'},"
            + "{role:'user',content:'hola que tal estás hoy'}],maxTokens:6}");
        assertEquals("Turno 2: me dijiste hola que", chat.getJSONObject("data").getString("text"));
        // The screen capture's data URL: "hola" in Base64 is four bytes.
        JSONObject see = ai(a, "see", "{image:'data:image/jpeg;base64,aG9sYQ==',prompt:'¿Qué ves?'}");
        assertEquals("Imagen de 4 bytes. ¿Qué ves?", see.getJSONObject("data").getString("text"));

        // free resolves with no data, so success is read from the raw answer rather than through
        // Page.ok.
        assertTrue(ai(a, "free", "{}").getBoolean("success"));
        assertFalse(ai(a, "available", "{}").getJSONObject("data").getBoolean("loaded"));
        // After free the handle is 0, so see rejects before it decodes the image.
        assertEquals("No hay ningún modelo cargado", Page.error(ai(a, "see", "{image:'aG9sYQ=='}")));
    }

    @Test
    public void onlyGgufModelsLoad() throws Exception {
        MainActivity a = Page.main();
        // A failed load rejects and keeps no handle, so the chat that follows rejects too.
        JSONObject r = ai(a, "load", "{model:'" + file("notes", "PK\3\4 zip") + "'}");
        assertFalse(r.getBoolean("success"));
        assertEquals("No se pudo cargar el modelo", Page.error(r));
        assertEquals("No hay ningún modelo cargado", Page.error(ai(a, "chat", "{messages:[{role:'user',content:'hola'}]}")));
    }
}
