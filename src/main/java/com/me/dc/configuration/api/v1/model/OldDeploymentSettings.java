package com.me.dc.configuration.api.v1.model;

/**
 * The old-style deployment settings of a patch collection (window, reboot, skip), the same settings
 * OldPatchConfigCollection holds.
 */
public class OldDeploymentSettings extends OldPatchConfigCollection {
}
