package io.meldatix.dieselmobile.host;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command's host: runs the app in Robolectric and takes one action a line on standard input:
 *   show | tap ID | type ID TEXT | row [ID] N | menu ID | back | wait | png FILE | put FILE | quit
 *   | press TEXT (tap what shows TEXT) | focus ID (tap into a text field: it opens the soft keyboard); ID#N: N-th view ID
 * After each action it prints the screen. The app's server is the one that -Ddiesel.server names.
 */
public class AppHost extends AppTest {

    @Test
    public void run() throws Exception {
        Host host = new Host().start();
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "": case "show": break;
                    case "tap": host.tap(words[1]); break;
                    case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "row":
                        if (words.length > 2) host.row(words[1], Integer.parseInt(words[2]));
                        else host.row(null, Integer.parseInt(words[1]));
                        break;
                    case "menu": host.menu(words[1]); break;
                    case "back": host.back(); break;
                    case "press": host.press(line.trim().substring(6).trim()); break;
                    case "focus": host.focus(words[1]); break;
                    case "wait": host.settle(); break;
                    case "png": host.png(words[1]); System.out.println("saved " + words[1]); break;
                    case "put": System.out.println("put " + host.put(line.trim().substring(4).trim())); break;
                    case "quit": return;
                    default: System.out.println("? show | tap ID | type ID TEXT | row [ID] N | menu ID | back | wait | png FILE | put FILE | press TEXT | focus ID | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            if (host.activity() == null) return;
            System.out.print(host.screen());
        }
    }
}
