/*
 * Carries the tenant that a request is authorized for.
 */
package de.braretix.justimport.auth;

import de.braretix.justimport.domain.model.common.TenantId;

public record AuthorizationContext(TenantId tenantId) {}
