// Stand-in for the old Microsoft VM's security API, which no registry serves.
// This VM has no such policy engine: asserting a permission does nothing.
package com.ms.security;

public class PolicyEngine
{
public static void assertPermission(PermissionID id)
{
}
}
