package io.meldatix.dieselmobile.host;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command's host: runs the app in Robolectric and takes one action a line on standard input:
 *   show | tap ID [N] | type ID TEXT | row [ID] N | menu ID | search ID TEXT | back | collapse | wait | png FILE | put FILE
 *   | quit | home | restart | push KEY=VALUE ... | notifications | notification N
 *   | click TEXT (the shown text or the row part around it) | pick ID N (number picker) | item TITLE (menu or submenu item by title) | options (list the menu) | scroll [ID]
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
                    case "tap":
                        if (words.length > 2) host.tap(words[1], Integer.parseInt(words[2]));
                        else host.tap(words[1]);
                        break;
                    case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "row":
                        if (words.length > 2) host.row(words[1], Integer.parseInt(words[2]));
                        else host.row(null, Integer.parseInt(words[1]));
                        break;
                    case "menu": host.menu(words[1]); break;
                    case "search": host.search(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": host.back(); break;
                    case "collapse": host.collapse(); break;
                    case "click": host.click(line.trim().substring(6).trim()); break;
                    case "pick": host.pick(words[1], Integer.parseInt(words[2])); break;
                    case "item": host.item(line.trim().substring(5).trim()); break;
                    case "options": System.out.print(host.options()); continue;
                    case "scroll": host.scroll(words.length > 1 ? words[1] : null); break;
                    case "press": host.press(line.trim().substring(6).trim()); break;
                    case "focus": host.focus(words[1]); break;
                    case "wait": host.settle(); break;
                    case "png": host.png(words[1]); System.out.println("saved " + words[1]); break;
                    case "put": System.out.println("put " + host.put(line.trim().substring(4).trim())); break;
                    case "quit": return;
                    case "home": host.home(); break;
                    case "open": host.open(words[1]); break;
                    case "restart": host.restart(); break;
                    case "push": push(host, line.trim().substring(4)); break;
                    case "notifications": break;
                    case "notification": host.tapNotification(Integer.parseInt(words[1])); break;
                    default: System.out.println("? show | tap ID [N] | type ID TEXT | row [ID] N | menu ID | search ID TEXT | back | collapse | wait | png FILE | put FILE | quit"
                            + " | home | restart | push KEY=VALUE ... | notifications | notification N | press TEXT | focus ID");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            if (host.activity() == null) return;
            System.out.print(host.screen());
            System.out.print(host.notificationsText());
        }
    }

    /**
     * push KEY=VALUE ...: the message's data; notification.title and notification.body make its notification
     * part. A word without "=" goes on the value before it (values may hold spaces).
     */
    private static void push(Host host, String pairs) {
        Map<String, String> data = new LinkedHashMap<>();
        String key = null;
        for (String word : pairs.trim().split(" +")) {
            int eq = word.indexOf('=');
            if (eq > 0 && word.substring(0, eq).matches("[\\w.]+")) {
                key = word.substring(0, eq);
                data.put(key, word.substring(eq + 1));
            } else if (key != null) {
                data.put(key, data.get(key) + " " + word);
            }
        }
        String title = data.remove("notification.title");
        String body = data.remove("notification.body");
        host.push(data, title, body);
    }
}
