/* Stand-in for Patchouli's API (a mod, not served): a template variable's value. */
package vazkii.patchouli.api;

public interface IVariable {}
