/*
 * Retrofit endpoint returning, as a string, the breached hash suffixes for a five-character SHA-1
 * prefix.
 */
package xyz.drareren.passwordcritic;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PwnedPasswordsService {
    /**
     * The prefix fills the path, so "ABCDE" requests range/ABCDE under the base URL.
     */
    @GET("range/{hashPrefix}")
    Call<String> searchPassword(@Path("hashPrefix") String hashPrefix);
}
