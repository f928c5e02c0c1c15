/*
 * Reads passwords from the console without echo and prints the critique of each. One
 * PasswordCritic is reused, taking each new array through setPassword, and it is wiped once a null
 * or empty answer ends the loop.
 */
import xyz.drareren.passwordcritic.PasswordCritic;

import java.io.Console;

/**
 * Critiques each password typed at the console, without echo, until an empty answer.
 */
public class CritiqueExample {
    public static void main(String[] args) {
        Console console = System.console();
        String prompt = "Password to critique (empty to quit): ";
        char[] password = console.readPassword(prompt);
        // readPassword gives null at end of input, so a null answer ends the run just as an empty
        // one does.
        if (password == null || password.length == 0) {
            return;
        }

        PasswordCritic critic = new PasswordCritic(password);
        while (true) {
            System.out.println(critic.critique() + "\n");
            password = console.readPassword(prompt);
            if (password == null || password.length == 0) {
                break;
            }
            critic.setPassword(password);
        }
        critic.wipe();
    }
}
