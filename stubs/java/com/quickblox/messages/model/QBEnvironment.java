// Stand-in for the QuickBlox SDK class QBEnvironment.
package com.quickblox.messages.model;

/**
 * The SDK enum also has DEVELOPMENT.
 */
public enum QBEnvironment {
    PRODUCTION
}
