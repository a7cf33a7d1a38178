/*
 * Two purchase dialog steps: METHOD_DIALOG and PURCHASE_SECTION.
 */
package app.billing;

public enum PurchaseDialogStep {
    METHOD_DIALOG,
    PURCHASE_SECTION
}
