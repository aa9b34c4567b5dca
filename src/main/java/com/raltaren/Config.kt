package com.raltaren

// The backend's addresses. Their base is the setting "raltaren.base_url" (a system property),
// which points the app at the backend; by default the stand-in on this machine, port 8080.
object Config {
    private val BASE_URL: String get() = System.getProperty("raltaren.base_url", "http://localhost:8080/")

    val DETAILS_API get() = BASE_URL + "details"
    val OTP_API get() = BASE_URL + "otp"
    val LOGIN_API get() = BASE_URL + "login"
    val REGISTER_API get() = BASE_URL + "register"
}
