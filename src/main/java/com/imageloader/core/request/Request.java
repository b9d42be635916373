package com.imageloader.core.request;

/**
 * An image load request as a Target holds it. Nothing calls a member of it.
 */
public interface Request {
}
