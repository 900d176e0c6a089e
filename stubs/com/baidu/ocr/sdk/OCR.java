/*
 * Stand-in for the cloud OCR SDK's entry point, whose server can't be had here. Recognition is
 * real: it runs the local `tesseract` command on the image file. The access token is a sign-in
 * stand-in that lets the app go on. The system property "ocr.tesseract" names another tesseract
 * command to run.
 */
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OCR {
    private static final Map<String, String> LANGUAGES = new HashMap<>();
    static {
        LANGUAGES.put("CHN_ENG", "chi_sim+eng");
        LANGUAGES.put("ENG", "eng");
        LANGUAGES.put("POR", "por");
        LANGUAGES.put("FRE", "fra");
        LANGUAGES.put("GER", "deu");
        LANGUAGES.put("ITA", "ita");
        LANGUAGES.put("SPA", "spa");
        LANGUAGES.put("RUS", "rus");
        LANGUAGES.put("JAP", "jpn");
        LANGUAGES.put("KOR", "kor");
    }
    private static OCR instance;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        // Answers at once on the calling thread, ignores context and never calls onError, whereas
        // the cloud SDK gets the token from its server and reports failures through onError.
        listener.onResult(new AccessToken("stand-in"));
    }

    /**
     * Answers on the calling thread: one WordSimple per non-blank line that tesseract prints, or
     * onError when tesseract can't be run or fails.
     */
    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ocr.tesseract", "tesseract"));
        command.add(params.getImageFile().getPath());
        command.add("stdout");
        command.add("-l");
        command.add(LANGUAGES.get(params.getLanguageType()));
        if (params.isDetectDirection()) {
            command.add("--psm");
            command.add("1");
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int code = process.waitFor();
            if (code != 0) {
                listener.onError(new OCRError("tesseract exited with " + code));
                return;
            }
            List<WordSimple> words = new ArrayList<>();
            for (String line : out.split("\n")) {
                if (!line.trim().isEmpty()) {
                    words.add(new WordSimple(line.trim()));
                }
            }
            listener.onResult(new GeneralResult(words));
        } catch (IOException | InterruptedException e) {
            listener.onError(new OCRError(e.toString()));
        }
    }
}
