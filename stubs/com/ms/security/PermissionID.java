// Stand-in for the old Microsoft VM's security API, which no registry serves.
package com.ms.security;

public class PermissionID
{
public static final PermissionID SYSTEM = new PermissionID();
}
