/*
 * Carries one nullable result code string, marked @Expose for Gson.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class ResultCodeModel(@Expose var code: String?)
