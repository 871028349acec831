/*
 * Carries one feature flag, read from the email_verification key and false unless the payload sets
 * it.
 */
package com.brivofen.data.model

import com.google.gson.annotations.SerializedName

data class FeaturesResponse(@SerializedName("email_verification") val emailVerification: Boolean = false)
