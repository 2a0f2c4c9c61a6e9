package com.intellij.llmInstaller.jupyter

import com.intellij.ui.LicensingFacade

/**
 * Licence check: the promotion is not offered to users whose IDE licence is an enterprise (organisation) one.
 */
internal fun checkIsEnterpriseUser(): Boolean = LicensingFacade.getInstance()?.isEnterprise == true
