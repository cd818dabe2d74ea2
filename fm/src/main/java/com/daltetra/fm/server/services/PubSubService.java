package com.daltetra.fm.server.services;

import com.daltetra.dip.server.services.DkuPubSubService;

/**
 * The server's in-process publish/subscribe service.
 */
public class PubSubService extends DkuPubSubService {
}
