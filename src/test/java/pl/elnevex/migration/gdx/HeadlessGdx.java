package pl.elnevex.migration.gdx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

/** One headless libGDX application for the tests, keeping its preferences in a temporary home. */
final class HeadlessGdx {
    private HeadlessGdx() {}

    static synchronized void start() {
        if (Gdx.app != null) return;
        try {
            System.setProperty("user.home", Files.createTempDirectory("gdx-home").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new HeadlessApplication(new ApplicationAdapter() {});
    }
}
