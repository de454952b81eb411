package com.mirabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirabex.host.AppTest;

import org.junit.Test;

public class UtilsTest extends AppTest {

    @Test
    public void urlsWithoutQueryPathOrValueSplitAsWritten() throws Exception {
        UrlParser bare = new UrlParser("https://ws.radio-service.example");
        assertEquals("https://ws.radio-service.example", bare.getServerName());
        assertEquals("", bare.getFolderName());
        assertEquals("", bare.getServiceName());
        assertTrue(bare.getParams().isEmpty());

        UrlParser noQuery = new UrlParser("https://ws.radio-service.example/ws/getMyTags.php");
        assertEquals("/ws", noQuery.getFolderName());
        assertEquals("getMyTags.php", noQuery.getServiceName());
        assertTrue(noQuery.getParams().isEmpty());

        UrlParser query = new UrlParser("https://ws.radio-service.example/ws/getMyTags.php?sid=1021&refresh&sig=ab==");
        assertEquals(3, query.getParams().size());
        assertEquals("sid", query.getParams().get(0).getLeftValue());
        assertEquals("refresh", query.getParams().get(1).getLeftValue());
        assertEquals("", query.getParams().get(1).getRightValue());
        assertEquals("ab==", query.getParams().get(2).getRightValue());
    }
}
