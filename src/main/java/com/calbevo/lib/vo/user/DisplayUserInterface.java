/*
 * Declares an empty interface; implementing it requires no methods.
 */
package com.calbevo.lib.vo.user;

public interface DisplayUserInterface {
}
