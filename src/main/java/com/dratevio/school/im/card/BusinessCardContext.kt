package com.dratevio.school.im.card

/**
 * Holds the provider of the business card select list, assigned from outside.
 */
object BusinessCardContext {
    /**
     * Stays null until assigned from outside, so readers must handle null.
     */
    var selectListProvider: IBusinessCardSelectListProvider? = null
}
