/*
 * Names which support screen shows; only Detail carries data, a ticket id.
 */
package com.brivofen.ui.support

sealed class SupportView {
    object List : SupportView()
    object New : SupportView()
    data class Detail(val id: String) : SupportView()
}
