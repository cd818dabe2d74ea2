/*
 * Lists the certificate sources: none, two AWS options, or an Azure secret identifier.
 */
package com.daltetra.fm.model.db;

public enum CertificateMode {
    NO_CERTIFICATE, 
    //AWS
    AWS_ARN,
    AWS_CERTIFICATE_MANAGER, 
    //Azure
    AZURE_SECRET_ID;
}
