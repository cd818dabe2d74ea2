/*
 * Factory of unconfigured AWS SDK v2 client builders for EC2, Route 53, KMS, Elastic Load
 * Balancing v2, ACM and STS. Each call delegates to the SDK's static builder(), so every caller
 * gets its own builder and settings applied by one caller never reach another. The class holds no
 * state and keeps no reference to the builders or to the clients built from them.
 */
package com.daltetra.dip.security.aws;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClientBuilder;

/**
 * Hands out fresh AWS SDK v2 client builders. Callers set region, credentials and HTTP client before building.
 */
public class AWSClientBrokerService {

	/**
	 * Nothing is preset on the returned builder; region, credentials and HTTP client come from the
	 * caller or the SDK's defaults.
	 */
	public Ec2ClientBuilder createEc2ClientBuilder() {
		return Ec2Client.builder();
	}

	/**
	 * A Route 53 builder carrying only the SDK's defaults.
	 */
	public Route53ClientBuilder createRoute53ClientBuilder() {
		return Route53Client.builder();
	}

	/**
	 * A KMS builder; the caller configures and builds it.
	 */
	public KmsClientBuilder createKmsClientBuilder() {
		return KmsClient.builder();
	}

	public ElasticLoadBalancingV2ClientBuilder createElasticLoadBalancingV2ClientBuilder() {
		return ElasticLoadBalancingV2Client.builder();
	}

	public AcmClientBuilder createAcmClientBuilder() {
		return AcmClient.builder();
	}

	/**
	 * An STS builder, with no credentials or region set here.
	 */
	public StsClientBuilder createStsClientBuilder() {
		return StsClient.builder();
	}
}
