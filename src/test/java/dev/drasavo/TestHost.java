package dev.drasavo;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Game;

/**
 * Drives the stand-in host as a player does: typed commands, widgets found by their label, text
 * found in a rendered frame, and files under the game directory. One host per test class (JVM).
 */
final class TestHost {
    private static final Pattern WIDGET = Pattern.compile(
            "\\[widget\\] (\\w+) \"(.*)\" at (-?\\d+),(-?\\d+) (\\d+)x(\\d+)( inactive)?( hidden)?(?: value=\"(.*)\")?");
    private static final Pattern TEXT = Pattern.compile("\\[frame\\] (-?\\d+),(-?\\d+) (.*)");
    private static Path dir;
    private static Game game;

    private TestHost() {
    }

    /**
     * Writes the given files (relative path, content, ...) into the game directory, starts the host
     * there and returns what it printed while starting.
     */
    static String start(Path gameDir, String... files) {
        dir = gameDir;
        for (int i = 0; i < files.length; i += 2) {
            write(files[i], files[i + 1]);
        }
        System.setProperty("standin.gameDir", gameDir.toString());
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                captured.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            game = Game.start();
        } finally {
            System.setOut(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** Runs the commands in turn and returns all they printed. */
    static String run(String... commands) {
        StringBuilder out = new StringBuilder();
        for (String command : commands) {
            out.append(game.run(command));
        }
        return out.toString();
    }

    /** Clicks the centre of the first widget whose label contains the text; it must be active. */
    static String click(String label) {
        return clickWidget(label, -1);
    }

    private static String clickWidget(String label, int boxIndex) {
        Matcher widget = widget(label, boxIndex);
        assertNull(widget.group(7), "inactive: " + widget.group());
        int x = Integer.parseInt(widget.group(3)) + Integer.parseInt(widget.group(5)) / 2;
        int y = Integer.parseInt(widget.group(4)) + Integer.parseInt(widget.group(6)) / 2;
        return run("click " + x + " " + y);
    }

    /** The first widget whose label contains the text, or (label null) the index-th edit box, from 0. */
    private static Matcher widget(String label, int boxIndex) {
        String listing = run("widgets");
        int boxes = 0;
        for (String line : listing.split("\n")) {
            Matcher widget = WIDGET.matcher(line.strip());
            if (widget.matches() && (label == null
                    ? widget.group(1).contains("EditBox") && boxes++ == boxIndex : widget.group(2).contains(label))) {
                return widget;
            }
        }
        return fail("no widget " + (label == null ? "box " + boxIndex : "\"" + label + "\"") + " in\n" + listing);
    }

    /** Replaces the text of the index-th edit box, as a player selects it, erases it and types. */
    static void fill(int index, String text) {
        String value = widget(null, index).group(9);
        clickWidget(null, index);
        run("key END");
        for (int i = 0; value != null && i < value.length(); i++) {
            run("key BACKSPACE");
        }
        run("type " + text);
    }

    /** Clicks just inside the first string of a rendered frame that contains the text. */
    static String clickText(String text) {
        String frame = run("frame");
        for (String line : frame.split("\n")) {
            Matcher drawn = TEXT.matcher(line.strip());
            if (drawn.matches() && drawn.group(3).contains(text)) {
                return run("click " + (Integer.parseInt(drawn.group(1)) + 2) + " " + (Integer.parseInt(drawn.group(2)) + 3));
            }
        }
        return fail("no text \"" + text + "\" in\n" + frame);
    }

    /**
     * Lets real time pass (background requests) until the command's output, or anything printed
     * while waiting, contains the text; returns all of it. Fails after about 20 seconds.
     */
    static String await(String command, String expected) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            seen.append(run("wait 0.1"));
            String out = run(command);
            if (seen.toString().contains(expected) || out.contains(expected)) {
                return seen + out;
            }
        }
        return fail("never saw \"" + expected + "\"; last output:\n" + run(command));
    }

    static Path file(String relative) {
        return dir.resolve(relative);
    }

    /** Writes a file under the game directory; single quotes in the text become double quotes. */
    static void write(String relative, String json) {
        try {
            Files.createDirectories(file(relative).getParent());
            Files.writeString(file(relative), json.replace('\'', '"'));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static String read(String relative) {
        try {
            return Files.readString(file(relative));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
