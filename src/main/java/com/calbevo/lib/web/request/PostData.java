package com.calbevo.lib.web.request;

/**
 * Multipart data a request may carry; Request keeps it but sends nothing multipart.
 */
public class PostData {
}
