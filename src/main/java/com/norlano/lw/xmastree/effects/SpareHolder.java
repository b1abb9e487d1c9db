/*
 * Declares an empty package-private class with no declared members.
 */
package com.norlano.lw.xmastree.effects;

class SpareHolder {

}
