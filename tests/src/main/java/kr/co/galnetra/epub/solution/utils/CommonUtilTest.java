/*
 * Checks two CommonUtil calls: that the licence check returns the status code the server answers
 * with, and that the device id is created once, written to EpubDialogUtil.UUID_FILE and returned
 * unchanged afterwards.
 */
package kr.co.galnetra.epub.solution.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CommonUtilTest {

    @Test
    void licenceCheckReturnsTheServersCode() {
        // the stand-in refuses every licence with 301; -1 would mean the setting did not reach it
        assertEquals(301, CommonUtil.verifyLicenseFromServer("AAAA", "user@example.com", "device-1", "GOMSBOOK_PRO"));
    }

    @Test
    void deviceIdIsMadeOnceAndKept() throws Exception {
        // Removing the file first makes getDeviceId create a new id, so the checks below cover a
        // freshly written id and not one left by an earlier run.
        Files.deleteIfExists(Path.of(EpubDialogUtil.UUID_FILE));
        String first = CommonUtil.getDeviceId();
        assertFalse(first.isBlank());
        assertEquals(first, Files.readString(Path.of(EpubDialogUtil.UUID_FILE)));
        assertEquals(first, CommonUtil.getDeviceId());
    }
}
