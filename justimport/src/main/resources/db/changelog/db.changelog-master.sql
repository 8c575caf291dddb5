--liquibase formatted sql

--changeset justimport:1
CREATE TABLE profile (
    uuid UUID PRIMARY KEY,
    id BIGINT NOT NULL,
    tenant_id UUID,
    email VARCHAR(255) NOT NULL,
    full_name VARCHAR(255) NOT NULL,
    first_name VARCHAR(255) NOT NULL,
    last_name VARCHAR(255) NOT NULL,
    honorific_prefix VARCHAR(255),
    honorific_suffix VARCHAR(255),
    profile_url VARCHAR(1024),
    image_url VARCHAR(1024),
    active BOOLEAN NOT NULL,
    blocked BOOLEAN NOT NULL,
    deleted BOOLEAN NOT NULL,
    imported_at TIMESTAMP WITH TIME ZONE,
    import_method VARCHAR(16),
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE scim_user_resource (
    id UUID PRIMARY KEY,
    tenant_id UUID NOT NULL,
    profile_id UUID NOT NULL REFERENCES profile (uuid) ON DELETE CASCADE,
    data JSONB NOT NULL,
    version BIGINT NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE user_group (
    id UUID PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    tenant_id UUID NOT NULL,
    is_all_tenant_users_group BOOLEAN NOT NULL,
    imported_at TIMESTAMP WITH TIME ZONE,
    import_method SMALLINT,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE user_group_member (
    profile_id UUID NOT NULL REFERENCES profile (uuid) ON DELETE CASCADE,
    user_group_id UUID NOT NULL REFERENCES user_group (id) ON DELETE CASCADE,
    imported_at TIMESTAMP WITH TIME ZONE,
    import_method VARCHAR(16),
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (profile_id, user_group_id)
);

CREATE TABLE external_id_mapping (
    tenant_id UUID NOT NULL,
    external_system VARCHAR(255) NOT NULL,
    internal_id VARCHAR(255) NOT NULL,
    external_id VARCHAR(1024) NOT NULL,
    PRIMARY KEY (tenant_id, external_system, internal_id)
);

CREATE TABLE profile_fieldmapping (
    id UUID PRIMARY KEY,
    tenant_id UUID NOT NULL,
    version INTEGER NOT NULL,
    mapping JSONB NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by BIGINT NOT NULL
);

--changeset justimport:2
ALTER TABLE user_group ALTER COLUMN import_method TYPE VARCHAR(16)
    USING (ARRAY['SCIM', 'LDAP', 'UNKNOWN'])[import_method + 1];
