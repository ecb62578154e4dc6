package cn.belvovia.videoeditor;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and runs a calls file, one call a line: "method {json options}", or "back" for
 * the back button. Prints each call's resolve or reject and every event.
 * Run: mvn -B -q test -Dtest=Example -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Rule public final Host host = new Host();

    @Test
    public void run() throws Exception {
        host.start();
        int events = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (line.trim().equals("back")) host.back();
            else {
                String[] parts = line.trim().split("\\s+", 2);
                String outcome = Host.outcome(host.send(parts[0], parts.length > 1 ? parts[1] : "{}"));
                System.out.println(outcome == null ? "pending" : outcome);
            }
            for (; events < host.activity.events.size(); events++) System.out.println("event " + host.activity.events.get(events));
        }
    }
}
