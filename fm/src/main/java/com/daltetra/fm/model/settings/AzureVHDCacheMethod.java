package com.daltetra.fm.model.settings;

/**
 * The constant names are the values written in settings (see AzureSettings.VHDCacheMethod), so
 * renaming one breaks existing settings that use it.
 */
public enum AzureVHDCacheMethod {

    // This method creates a Managed Image object from the downloaded VHD.
    MANAGED_IMAGE,
    // This method creates a Shared Image Gallery (and corresponding
    // Shared Image to be conform with the named "Image" with Azure Marketplace images)
    // the corresponding VHD for further uses.
    // This has better costs than the Managed Image, but is also easier to use for users,
    //  as they don't have to get the exact VHD version based on the Managed Image URI,
    //  they can directly feed the SIG to the VM factory while using its version in the naming
    //  of their disks.
    SHARED_IMAGE_GALLERY;

}
