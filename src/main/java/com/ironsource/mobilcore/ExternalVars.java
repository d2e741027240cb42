/*
 * Holds one static Integer, REPLACABLE_BAMBOO_VER, which starts null and stays reassignable within
 * the package.
 */
package com.ironsource.mobilcore;

class ExternalVars {

    protected static Integer REPLACABLE_BAMBOO_VER = null;
}
