/*
 * Gson model with a single exposed area string.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class AreaModel (
        @Expose val area: String

)
