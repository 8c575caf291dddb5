/*
 * Wraps Spring LDAP's default object-directory mapper and forwards every call, with two changes
 * for LdapUserGroup. Mapping an entry into a group also fills its display name. Managing the
 * LdapUserGroup class adds the configured custom name attribute to the attribute list. The custom
 * attribute name is read once from the import configuration at construction, and both changes
 * depend on it: manageClass must list the attribute for mapFromLdapDataEntry to find its value on
 * the entry.
 */
package de.braretix.justimport.domain.usergroup.ldap;

import de.braretix.justimport.business.UserGroupImportConfig;

import java.util.Objects;

import javax.naming.Name;

import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.LdapDataEntry;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.odm.core.ObjectDirectoryMapper;
import org.springframework.ldap.odm.core.impl.DefaultObjectDirectoryMapper;
import org.springframework.stereotype.Service;

@Service
public class LdapUserGroupObjectDirectoryMapper implements ObjectDirectoryMapper {

    private final DefaultObjectDirectoryMapper _delegate;
    private final @Nullable String _customNameAttribute;

    public LdapUserGroupObjectDirectoryMapper(UserGroupImportConfig userGroupImportConfig) {
        _delegate = new DefaultObjectDirectoryMapper();
        _customNameAttribute = userGroupImportConfig.getUserGroupNameAttribute();
    }

    @Override
    public void mapToLdapDataEntry(Object entry, LdapDataEntry context) {
        _delegate.mapToLdapDataEntry(entry, context);
    }

    @Override
    public <T> @Nullable T mapFromLdapDataEntry(LdapDataEntry ctx, Class<T> clazz) {
        T mapped = _delegate.mapFromLdapDataEntry(ctx, clazz);
        if (mapped instanceof LdapUserGroup group) {
            // The name is chosen in this order: the custom attribute's value, then description,
            // then cn, then the literal "NO NAME IN LDAP". For example, with no custom attribute
            // configured, a null description and cn "admins", the name is "admins".
            String customName = _customNameAttribute != null ? ctx.getStringAttribute(_customNameAttribute) : null;
            String name = Objects.requireNonNullElseGet(
                customName,
                () -> group.getDescription() != null ? group.getDescription() : Objects.requireNonNullElse(group.getCn(), "NO NAME IN LDAP")
            );
            group.setName(name);
        }

        return mapped;
    }

    @Override
    public Name getId(Object entry) {
        return _delegate.getId(entry);
    }

    @Override
    public void setId(Object entry, @Nullable Name id) {
        _delegate.setId(entry, id);
    }

    @Override
    public @Nullable Name getCalculatedId(Object entry) {
        return _delegate.getCalculatedId(entry);
    }

    @Override
    public Filter filterFor(Class<?> clazz, @Nullable Filter baseFilter) {
        return _delegate.filterFor(clazz, baseFilter);
    }

    @Override
    public String attributeFor(Class<?> clazz, String fieldName) {
        return _delegate.attributeFor(clazz, fieldName);
    }

    @Override
    public String[] manageClass(Class<?> clazz) {
        // Classes other than LdapUserGroup keep the default mapper's attribute list unchanged.
        if (!clazz.equals(LdapUserGroup.class)) {
            return _delegate.manageClass(clazz);
        }
        String[] managedAttributes = _delegate.manageClass(clazz);
        // Appends the custom name attribute so that it is fetched with each group; without it, the
        // value read in mapFromLdapDataEntry would be absent.
        return _customNameAttribute != null ? ArrayUtils.addAll(managedAttributes, _customNameAttribute) : managedAttributes;
    }
}
