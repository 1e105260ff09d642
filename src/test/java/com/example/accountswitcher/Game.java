/*
 * Runs the game with the mod in a separate JVM and talks to it over standard input and output.
 * Each command is one line, and the game's reply is everything it prints before its next "> "
 * prompt. The constructor reads up to the first prompt, so later reads see only output caused by
 * the commands sent.
 */
package com.example.accountswitcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** The stand-in game with the mod loaded by the stand-in loader, driven by its text commands. */
final class Game implements AutoCloseable {
    private final Process process;
    private final InputStream output;
    private final Writer input;

    Game(Path gameDir) throws IOException {
        // Host lookups go through stubs/hosts, and certificates are checked against the keystore
        // in target/standin. Headless AWT leaves the desktop unsupported, and the game's error
        // output goes to the test's own stderr.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStore=target/standin/keystore.p12",
                "-Djavax.net.ssl.trustStorePassword=changeit", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher",
                "--gameDir", gameDir.toString(), "target/classes")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        output = process.getInputStream();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        read();
    }

    /** Sends the commands one by one; returns what the game printed for them. */
    String send(String... commands) throws IOException {
        StringBuilder printed = new StringBuilder();
        for (String command : commands) {
            input.write(command + "\n");
            input.flush();
            printed.append(read());
        }
        return printed.toString();
    }

    /** Reads up to the game's next prompt. */
    private String read() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int b; (b = output.read()) != -1; ) {
            buffer.write(b);
            String text = buffer.toString(StandardCharsets.UTF_8);
            // Matches a prompt alone or one at the start of a line, and drops its two characters.
            // At end of stream, everything read so far is returned.
            if (text.equals("> ") || text.endsWith("\n> ")) return text.substring(0, text.length() - 2);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
