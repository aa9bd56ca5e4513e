/*
 * Declares TitleBarInsets as a class with no members or constructor parameters.
 */
package galridor

class TitleBarInsets
