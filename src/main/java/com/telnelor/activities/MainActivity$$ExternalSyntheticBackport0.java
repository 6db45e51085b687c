/*
 * Empty final class with no fields or methods; nothing here runs.
 */
package com.telnelor.activities;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
