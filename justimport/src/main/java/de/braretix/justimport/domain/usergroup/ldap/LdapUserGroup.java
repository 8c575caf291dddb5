/*
 * Maps an LDAP group entry read-only into fields for its DN, cn, description and three alternative
 * identifier attributes, plus a display name filled in after mapping. externalIdAccessor turns a
 * configured field into a function. That function calls the matching getter by reflection and
 * converts the raw value into a string id, so callers can read external ids whichever identifier
 * attribute the directory provides.
 */
package de.braretix.justimport.domain.usergroup.ldap;

import com.google.common.base.MoreObjects;

import de.braretix.justimport.domain.model.common.ExternalIdField;
import de.braretix.justimport.domain.model.common.LDAPExternalIdUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Function;

import javax.naming.Name;

import org.jspecify.annotations.Nullable;
import org.springframework.ldap.odm.annotations.Attribute;
import org.springframework.ldap.odm.annotations.Entry;
import org.springframework.ldap.odm.annotations.Id;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

@Entry(objectClasses = "top")
public final class LdapUserGroup {

    @Id
    private @Nullable Name _dn;
    @Attribute(name = "cn", readonly = true)
    private @Nullable String _cn;
    @Attribute(name = "description", readonly = true)
    private @Nullable String _description;
    @Attribute(name = "objectGUID", type = Attribute.Type.BINARY, readonly = true)
    private byte @Nullable [] _objectGUID;
    @Attribute(name = "guid", type = Attribute.Type.BINARY, readonly = true)
    private byte @Nullable [] _guid;
    @Attribute(name = "entryUUID", readonly = true)
    private @Nullable String _entryUUID;
    /**
     * Has no Attribute annotation. LdapUserGroupObjectDirectoryMapper sets it through setName
     * after the entry is mapped.
     */
    private @Nullable String _name;

    public @Nullable String getCn() {
        return _cn;
    }

    public @Nullable Name getDn() {
        return _dn;
    }

    public @Nullable String getName() {
        return _name;
    }

    public @Nullable String getDescription() {
        return _description;
    }

    /**
     * Returns a copy, so callers cannot change the stored bytes; the same holds for getGuid.
     */
    public byte @Nullable [] getObjectGUID() {
        return _objectGUID != null ? _objectGUID.clone() : null;
    }

    public byte @Nullable [] getGuid() {
        return _guid != null ? _guid.clone() : null;
    }

    public @Nullable String getEntryUUID() {
        return _entryUUID;
    }

    public void setName(final String name) {
        this._name = name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("dn", _dn).add("entryUUID", _entryUUID).add("objectGUID", _objectGUID).add("guid", _guid)
                .add("name", _name).add("description", _description).add("cn", _cn).toString();
    }

    /**
     * The getter name is "get" plus the capitalized field name; for example, field name entryUUID
     * looks up getEntryUUID. If no such method exists, this throws IllegalArgumentException
     * immediately, so an unsupported field fails when the accessor is built rather than on each
     * group.
     */
    public static Function<LdapUserGroup, Optional<String>> externalIdAccessor(final ExternalIdField externalIdField) {
        Method externalIdMethod = Optional
            .ofNullable(ReflectionUtils.findMethod(LdapUserGroup.class, "get" + StringUtils.capitalize(externalIdField.getFieldName())))
            .orElseThrow(() -> new IllegalArgumentException(
                "External id attribute " + externalIdField.getFieldName() + " not suppported."
            ));

        return group -> {
            try {
                // Calls the getter on the group and lets LDAPExternalIdUtil convert the raw value
                // according to the field's isGuid flag. A null result becomes an empty Optional.
                return Optional.ofNullable(LDAPExternalIdUtil.getObjectIdAsString(externalIdMethod.invoke(group), externalIdField.isGuid()));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // Reflection failures also yield an empty Optional, so callers see the same result
                // as for a group without that id.
                return Optional.empty();
            }
        };

    }
}
