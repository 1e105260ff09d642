package com.example.accountswitcher.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void onlyAGuidIsAClientId() {
        assertTrue(Config.isValidClientIdFormat("0f1e2d3c-4b5a-6978-8a9b-acbdcedf0123"));
        assertFalse(Config.isValidClientIdFormat("0f1e2d3c-4b5a-6978-8a9b-acbdcedf012"), "one digit short");
        assertFalse(Config.isValidClientIdFormat("0f1e2d3c4b5a69788a9bacbdcedf01234567"), "no dashes");
        assertFalse(Config.isValidClientIdFormat("0f1e2d3c-4b5a-6978-8a9b-acbdcedf012g"), "not hex");
    }
}
