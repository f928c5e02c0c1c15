/*
 * Checks the zxcvbn-based strength report of PasswordCritic: score, guess count and calculation
 * time, the four crack-time lines, the feedback text and the summary that joins them. The static
 * measure, getter and parseFeedback helpers are exercised on a Strength without an instance.
 * Further tests check which calls clear the caller's char array, and that setPassword empties the
 * old password and recomputes every result for the new one.
 */
package xyz.drareren.passwordcritic;

import com.nulabinc.zxcvbn.Strength;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordCriticTest {
    /**
     * A mixed sixteen-character string that the tests below expect to score 4 and to get no
     * warning or suggestion.
     */
    private static final String STRONG = "kx9Qv2#Lp7Wz!m4R";
    /**
     * The text parseFeedback returns when zxcvbn gives neither a warning nor suggestions, as it
     * does for STRONG.
     */
    private static final String DEFAULT_FEEDBACK = "No specific feedback has been computed for your password.\n" +
            "It seems like it might be a good one!";

    @Test
    void ratesWeakAgainstStrongPassword() {
        PasswordCritic weak = new PasswordCritic("password".toCharArray());
        assertEquals(0, weak.getScore());
        // As a top-10 common password, "password" gets a guess estimate below ten.
        assertTrue(weak.getGuesses() < 10);
        assertTrue(weak.getCalcTime() >= 0 && weak.getCalcTime() < 10);

        Strength strong = PasswordCritic.measure(STRONG.toCharArray());
        assertEquals(4, PasswordCritic.getScore(strong));
        assertTrue(PasswordCritic.getGuesses(strong) > 1e10);
    }

    @Test
    void crackTimesGiveOneLinePerScenario() {
        String[] lines = new PasswordCritic("password".toCharArray()).getCrackTimesEstimate().split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("Online attack on a rate-limited service"));
        // The fourth scenario is the fastest, an offline attack at about ten billion guesses per
        // second.
        assertTrue(lines[3].endsWith("(~10B guesses/second): less than a second"));
    }

    @Test
    void feedbackCoversWarningSuggestionsAndDefault() {
        assertEquals("Warnings: This is a top-10 common password.\n\n" +
                        "Suggestions: Add another word or two. Uncommon words are better.",
                new PasswordCritic("password".toCharArray()).getFeedback());
        // A short random string draws a suggestion but no warning, so only the Suggestions part
        // appears, with no leading blank lines.
        assertEquals("Suggestions: Add another word or two. Uncommon words are better.",
                PasswordCritic.parseFeedback(PasswordCritic.measure("zq8!w".toCharArray()).getFeedback()));
        assertEquals(DEFAULT_FEEDBACK,
                PasswordCritic.parseFeedback(PasswordCritic.measure(STRONG.toCharArray()).getFeedback()));
    }

    @Test
    void summaryCarriesCrackTimesScoreAndFeedback() {
        PasswordCritic critic = new PasswordCritic("password".toCharArray());
        String summary = critic.getStrengthSummary();
        // The guess estimate of 3 is printed with five decimals.
        assertTrue(summary.startsWith("Estimated number of guesses it would take to crack this password: 3.00000"));
        assertTrue(summary.contains(critic.getCrackTimesEstimate()));
        // The line for score 4 is followed by a blank line and then the feedback block.
        assertTrue(summary.contains("4 (Very strong): 0\n\n" + critic.getFeedback()));
        assertTrue(summary.contains("Time it took to calculate the above (in seconds): "));
    }

    @Test
    void constructorAndSetPasswordClearTheCallersArrayButMeasureDoesNot() {
        char[] first = "password".toCharArray();
        PasswordCritic critic = new PasswordCritic(first);
        // The constructor overwrites every char of the caller's array with '0'.
        assertArrayEquals("00000000".toCharArray(), first);

        char[] kept = "password".toCharArray();
        PasswordCritic.measure(kept);
        // measure leaves its argument as it was.
        assertArrayEquals("password".toCharArray(), kept);

        char[] second = STRONG.toCharArray();
        critic.setPassword(second);
        assertArrayEquals("0".repeat(STRONG.length()).toCharArray(), second);
    }

    @Test
    void setPasswordWipesTheOldAndMeasuresTheNew() {
        PasswordCritic critic = new PasswordCritic("password".toCharArray());
        var old = critic.getPassword();
        critic.setPassword(STRONG.toCharArray());
        // The object obtained from getPassword before setPassword is emptied in place, not merely
        // replaced.
        assertEquals(0, old.length());
        assertEquals(STRONG, critic.getPassword().toString());
        assertEquals(4, critic.getScore());
        assertEquals(DEFAULT_FEEDBACK, critic.getFeedback());
    }

    @Test
    void wipeEmptiesThePassword() {
        PasswordCritic critic = new PasswordCritic("password".toCharArray());
        critic.wipe();
        // After wipe, the password reads as an empty string.
        assertEquals("", critic.getPassword().toString());
    }
}
