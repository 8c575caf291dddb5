/*
 * Provides an internal endpoint that sets the SCIM health indicator back to up.
 */
package de.braretix.justimport.controller;

import de.braretix.justimport.util.ScimHealthIndicator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal")
public class MonitoringController {

    private final ScimHealthIndicator _healthIndicator;

    @Autowired
    public MonitoringController(final ScimHealthIndicator healthIndicator) {
        _healthIndicator = healthIndicator;
    }

    /**
     * Takes no input and returns no body; it calls up() on the shared indicator whatever its
     * current state.
     */
    @PostMapping("/monitoring/scim/reset")
    public void resetScimHealth() {
        _healthIndicator.up();
    }
}
