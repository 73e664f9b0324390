// SKELETON
package jeus.servlet.webtob;

import jeus.servlet.engine.ServletSocket;

public class WebtoBSocket extends ServletSocket {
}
