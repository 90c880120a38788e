/*
 * The interface languages a user can choose; settings start at ZH_CN.
 */
package com.soldavan.tunerpro.android.ui.viewmodel

enum class AppLanguage {
    ZH_CN,
    EN_US
}
