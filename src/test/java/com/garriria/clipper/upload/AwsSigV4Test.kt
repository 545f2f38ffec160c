package com.garriria.clipper.upload

import org.junit.Assert.assertEquals
import org.junit.Test

class AwsSigV4Test {
    /** AWS's published S3 example "GET Object" (Signature Version 4, header-based auth). */
    @Test
    fun s3GetObjectExampleGivesThePublishedSignature() {
        val emptyHash = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"
        val headers = AwsSigV4.sign(
            method = "GET",
            host = "examplebucket.s3.amazonaws.com",
            path = "/test.txt",
            query = emptyMap(),
            extraHeaders = mapOf("Range" to "bytes=0-9"),
            payloadHashHex = emptyHash,
            creds = AwsSigV4.Credentials("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", ""),
            region = "us-east-1",
            service = "s3",
            amzDate = "20130524T000000Z",
        )
        assertEquals(
            "AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, " +
                "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, " +
                "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
            headers["Authorization"],
        )
        assertEquals("bytes=0-9", headers["Range"])
        assertEquals(emptyHash, headers["x-amz-content-sha256"])
    }
}
