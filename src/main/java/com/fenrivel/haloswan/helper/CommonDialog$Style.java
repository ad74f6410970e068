package com.fenrivel.haloswan.helper;

/**
 * Visual style variants for the account confirmation dialog.
 */
enum CommonDialog$Style { NORMAL, DANGER, SUCCESS }
