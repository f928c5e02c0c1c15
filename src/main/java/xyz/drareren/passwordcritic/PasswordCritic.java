package xyz.drareren.passwordcritic;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.nulabinc.zxcvbn.AttackTimes;
import com.nulabinc.zxcvbn.Feedback;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.WipeableString;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Stream;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * An extension of the Zxcvbn object with some added functionality.
 *
 * @see Zxcvbn
 */
public class PasswordCritic extends Zxcvbn {
    /**
     * The password we want to critique.
     */
    private WipeableString password;

    /**
     * The Zxcvbn Strength object related to our password.
     *
     * @see Strength
     */
    private Strength passwordStrength;
    private final HashFunction sha1;
    private final PwnedPasswordsService pwnedPasswordsService;

    /**
     * PasswordCritic constructor.
     * Sets the password, computes password strength, initializes sha1 hash function,
     * Retrofit client and pwnedPasswords service.
     *
     * @param password password to be critiqued
     * @see Zxcvbn
     */
    public PasswordCritic(char[] password) {
        // The caller's array is overwritten only after the WipeableString has been built from it
        // and this constructor has no other use for it, so the caller ends up holding only '0'
        // characters.
        this.password = new WipeableString(password);
        Arrays.fill(password, '0'); // clear password array

        // super.measure takes a CharSequence, so this calls the inherited instance method rather
        // than the static char[] overload below.
        this.passwordStrength = super.measure(this.password);

        this.sha1 = Hashing.sha1();

        // Retrofit resolves the service's relative paths against this base URL, so it must keep
        // its trailing slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("pwnedpasswords.url", "https://api.pwnedpasswords.com/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        this.pwnedPasswordsService = retrofit.create(PwnedPasswordsService.class);
    }

    /**
     * Calls zxcvbn to calculate the strength of a given password.
     * @param password the password to check
     * @see com.nulabinc.zxcvbn.Zxcvbn
     * @see com.nulabinc.zxcvbn.Strength
     */
    public static Strength measure(char[] password) {
        // Builds a fresh Zxcvbn per call and, unlike the constructor and setPassword, leaves the
        // caller's array untouched.
        return new Zxcvbn().measure(new WipeableString(password));
    }

    /**
     * Gets the password that will be critiqued.
     * @return password to be critiqued
     */
    public WipeableString getPassword() {
        return this.password;
    }

    /**
     * Sets the password and recalculates the password strength.
     * @param password a password
     */
    public void setPassword(char[] password) {
        // Clears the Strength of the previous password before it is replaced.
        this.wipe();
        this.password = new WipeableString(password);
        Arrays.fill(password, '0'); // clear password array

        // The argument is a WipeableString, so this resolves to the inherited instance measure,
        // not the static char[] overload.
        this.passwordStrength = measure(this.password);
    }

    /**
     * An overloaded getGuesses method that receives a Strength as a parameter.
     * @param strength zxcvbn Strength object, from which guesses will be extracted
     * @return an estimate of how many guesses it will take for a password to be cracked
     */
    public static double getGuesses(Strength strength) {
        return strength.getGuesses();
    }

    /**
     * Calls the static getGuesses method and passes our Strength member as argument.
     * @return The result of calling the static method getGuesses
     * @see #getGuesses(Strength strength)
     */
    public double getGuesses() {
        return PasswordCritic.getGuesses(this.passwordStrength);
    }

    /**
     * An overloaded getScore method that receives a Strength as a parameter.
     * @param strength zxcvbn Strength object, from which the score will be extracted
     * @return a score from 0 to 4, where 0 is the lowest score and 4 is the highest score
     */
    public static int getScore(Strength strength) {
        return strength.getScore();
    }

    /**
     * Calls the static getScore method passing our Strength member as argument.
     * @return The result of calling the static method getScore
     * @see #getScore(Strength strength)
     */
    public int getScore() {
        return PasswordCritic.getScore(this.passwordStrength);
    }

    /**
     * An overloaded getCalcTime method that receives a Strength as a parameter.
     * @param strength zxcvbn Strength object that contains a calcTime field
     * @return The amount of time it took to calculate the above stats for this password in seconds.
     */
    public static double getCalcTime(Strength strength) {
        // calcTime is in nanoseconds; for example 2,500,000 ns / 1e9 = 0.0025 seconds.
        return strength.getCalcTime() / 1E09;
    }

    /**
     * Calls the static getCalcTime method passing our Strength member as argument.
     * @return The result of calling the static method getCalcTime
     * @see #getCalcTime(Strength strength)
     */
    public double getCalcTime() {
        return PasswordCritic.getCalcTime(this.passwordStrength);
    }

    /**
     * An overloaded getCrackTimesEstimate method that receives a Strength as a parameter.
     * Retrieve an estimate on different scenarios of how long the password would take to be cracked.
     * @param strength zxcvbn Strength object that contains a CrackTimesDisplay
     * @return descriptions of how long it would probably take to crack the password
     * under different scenarios
     * @see AttackTimes.CrackTimesDisplay
     */
    public static String getCrackTimesEstimate(Strength strength) {
        AttackTimes.CrackTimesDisplay crackTimes = strength.getCrackTimesDisplay();
        String onlineThrottling = crackTimes.getOnlineThrottling100perHour();
        String onlineNoThrottling = crackTimes.getOnlineNoThrottling10perSecond();
        String offlineSlowHashing = crackTimes.getOfflineSlowHashing1e4perSecond();
        String offlineFastHashing = crackTimes.getOfflineFastHashing1e10PerSecond();

        return String.format(
                "Online attack on a rate-limited service (~100 guesses/hour): %s\n" +
                        "Online attack on a service with absent or bypassed rate limiting (~10 guesses/second): %s\n" +
                        "Offline attack using a slow hash function and many cores (~10K guesses/second): %s\n" +
                        "Offline attack using a fast hash function and many cores (~10B guesses/second): %s",
                onlineThrottling,
                onlineNoThrottling,
                offlineSlowHashing,
                offlineFastHashing
        );
    }

    /**
     * Calls the static getCrackTimesEstimate method passing our Strength member as argument.
     * @return The result of calling the static method getCrackTimesEstimate
     * @see #getCrackTimesEstimate(Strength strength)
     */
    public String getCrackTimesEstimate() {
        return PasswordCritic.getCrackTimesEstimate(this.passwordStrength);
    }

    /**
     * Parses the feedback obtained from the Strength object
     * (it might even be empty if no advice was given).
     * @param feedback zxcvbn feedback
     * @return Zxcvbn advice parsed to a string
     * @see Feedback
     */
    public static String parseFeedback(Feedback feedback) {
        StringBuilder parsedFeedback = new StringBuilder();
        if (!feedback.getWarning().isBlank()) {
            parsedFeedback.append(
                    "Warnings: " + feedback.getWarning() + "\n\n"
            );
        }

        if (!feedback.getSuggestions().isEmpty()) {
            String suggestions = String.join(" ", feedback.getSuggestions());
            parsedFeedback.append("Suggestions: " + suggestions);
        }

        // Falls through to the default text only when there was neither a non-blank warning nor
        // any suggestion.
        if (!parsedFeedback.isEmpty()) {
            return parsedFeedback.toString();
        }

        return "No specific feedback has been computed for your password.\n" +
                "It seems like it might be a good one!";
    }

    /**
     * Returns the result of parsing the zxcvbn feedback given the member Strength.
     * @return String parsed feedback
     * @see #parseFeedback(Feedback feedback)
     */
    public String getFeedback() {
        return PasswordCritic.parseFeedback(this.passwordStrength.getFeedback());
    }

    /**
     * Builds formatted summary with Strength properties.
     * @param strength zxcvbn Strength object,
     *                 should be similar to the result returned by measure()
     * @return formatted results
     */
    public static String getStrengthSummary(Strength strength) {
        double guesses = PasswordCritic.getGuesses(strength);
        String crackTimesEstimate = PasswordCritic.getCrackTimesEstimate(strength);
        int score = PasswordCritic.getScore(strength);
        String feedback = PasswordCritic.parseFeedback(strength.getFeedback());
        double calcTime = PasswordCritic.getCalcTime(strength);

        // %g prints six significant digits, switching to scientific notation for large values; for
        // example 1234567.0 guesses prints as 1.23457e+06.
        return String.format(
                "Estimated number of guesses it would take to crack this password: %g\n\n" +
                        "Here's how long it would take to crack your password in different scenarios:\n\n" +
                        "%s\n\n" +
                        "Score on a 0-4 scale; 0 (Weak), 1 (Fair), 2 (Good), 3 (Strong), 4 (Very strong): %d\n\n" +
                        "%s\n\n" +
                        "Time it took to calculate the above (in seconds): %g",
                guesses,
                crackTimesEstimate,
                score,
                feedback,
                calcTime
        );
    }

    /**
     * Returns a summary of stats related to the current password from above methods.
     *
     * @return summary of stats related to password
     * @see #getStrengthSummary(Strength strength)
     */
    public String getStrengthSummary() {
        return PasswordCritic.getStrengthSummary(this.passwordStrength);
    }

    /**
     * Sends a password to 'have i been pwned' to check if the password comes up in a data breach.
     * The password is never sent over the internet. A SHA-1 hash of the password is calculated,
     * by which the first 5 characters are sent to the API through a Java interface created with
     * Retrofit2, the API responds with the hash suffixes and counts of all leaked passwords whose
     * hashes begin with those 5 characters. After receiving a response, the remaining part of the
     * SHA-1 hash is searched for.
     * @see PwnedPasswordsService
     * @see Retrofit
     * @see #sha1
     *
     * @return The amount of times the password was found on the pwned password dataset fed to the API
     * @throws HttpException if the API answers with a non-2xx status
     * @throws UncheckedIOException if the API cannot be reached or read
     */
    public int search() {
        // The charset fixes which bytes are hashed, so non-ASCII passwords give the same digest on
        // every platform.
        HashCode hashedPassword = this.sha1.hashString(this.password, Charsets.UTF_8);
        // A SHA-1 hex string is 40 characters: 5 go to the API as the prefix and the other 35 stay
        // local. Guava writes lowercase hex, so both parts are uppercased to match the keys in the
        // response.
        String hashPrefix = hashedPassword.toString().substring(0, 5).toUpperCase();
        String hashSuffix = hashedPassword.toString().substring(5).toUpperCase();

        Call<String> request = this.pwnedPasswordsService.searchPassword(hashPrefix);
        String responseBody;
        try {
            // A failed lookup must not read as 0, the count of a password that was not found, so a
            // non-2xx response and a network failure reach the caller as exceptions.
            Response<String> response = request.execute();
            if (!response.isSuccessful()) {
                throw new HttpException(response);
            }
            responseBody = response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        if (responseBody == null || responseBody.isBlank()) {
            return 0;
        }

        Stream<String> lines = responseBody.lines();
        HashMap<String, Integer> passwordRange = new HashMap<>();
        for (String line : (Iterable<String>) lines::iterator) {
            // Each line has the form SUFFIX:COUNT, with a 35-character suffix, a colon at index 35
            // and the count from index 36. A shorter line or a non-numeric count throws here. If a
            // suffix repeats, the later line wins.
            passwordRange.put(line.substring(0, 35), Integer.valueOf(line.substring(36)));
        }

        // A suffix absent from the range counts as 0 appearances.
        return passwordRange.getOrDefault(hashSuffix, 0);
    }

    /**
     * Calls getStrengthSummary and search one after the other
     * and returns an end summary.
     *
     * @return user friendly summary of a password
     * @see #getStrengthSummary()
     * @see #search()
     */
    public String critique() {
        // Arguments are evaluated in order, so the local strength summary is built before search()
        // makes its blocking network call.
        return String.format(
                "%s\n\n" +
                "Your password has appeared a total of %d times in data breach reports.\n\n" +
                "If the above number is greater than zero please consider discarding this password.\n" +
                "Visit https://haveibeenpwned.com/Passwords for more information.",
                this.getStrengthSummary(),
                this.search()
        );
    }

    /**
     * Wipes private information from memory.
     * Overwriting information from memory extends the time required to retrieve sensitive data.
     * The end result of this is mitigation against things that attempt to read the memory of your program.
     */
    public void wipe() {
        // Calls wipe on the current Strength, so passwordStrength must already be set; the
        // constructor always sets it.
        this.passwordStrength.wipe();
    }
}
