/*
 * Checks, once the host has started, that the bundle in the authenticate reply has set
 * FeatureFlags and SortingConfig, by reading their query methods.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.f.FeatureFlags;
import com.melsalor.mcbtools.f.SortingConfig;

/** The detection bundle of the authenticate reply (stubs/backend.json "bundle") is decoded and applied. */
class DetectionBundleTest {

    @Test
    void bundleSetsFeatureFlagsAndSorting() throws Exception {
        TestHost.get();
        assertTrue(FeatureFlags.chestSort() && FeatureFlags.blockCraft() && FeatureFlags.crateSpinner());
        assertTrue(SortingConfig.loaded());
        assertTrue(SortingConfig.isPrimary("FN SCAR") && SortingConfig.isSecondary("APS"));
        // The one ammo name for HK416 comes back in lowercase.
        assertEquals(List.of("hk416 ammo"), SortingConfig.ammoFor("HK416"));
        // Barrett must get a smaller gunPriority value than P90.
        assertTrue(SortingConfig.gunPriority("Barrett") < SortingConfig.gunPriority("P90"));
        // The med bag is recognised by its full display name.
        assertTrue(SortingConfig.isMedBag("Deployable Medic Bag"));
    }
}
