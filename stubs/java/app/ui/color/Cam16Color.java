package app.ui.color;

/**
 * Stand-in for AndroidX's CamColor (renamed app.ui.color.Cam16Color; not served here): a colour in
 * CAM16 (hue, chroma, J) with its CAM16-UCS coordinates.
 */
public final class Cam16Color {
    /**
     * These are public fields here, while AndroidX's CamColor keeps them private behind getters.
     * It also offers conversion back to a colour from hue, chroma and L*, which this stub lacks.
     */
    public final float hue;
    public final float chroma;
    public final float j;
    public final float q;
    public final float m;
    public final float s;
    public final float jStar;
    public final float aStar;
    public final float bStar;

    public Cam16Color(float hue, float chroma, float j, float q, float m, float s, float jStar, float aStar, float bStar) {
        this.hue = hue;
        this.chroma = chroma;
        this.j = j;
        this.q = q;
        this.m = m;
        this.s = s;
        this.jStar = jStar;
        this.aStar = aStar;
        this.bStar = bStar;
    }

    public static Cam16Color fromColor(int argb) {
        ViewingConditions vc = ViewingConditions.DEFAULT;
        float[] xyz = ColorConverter.xyzFromInt(argb);
        float[][] mx = ColorConverter.XYZ_TO_CAM16RGB;
        float rT = xyz[0] * mx[0][0] + xyz[1] * mx[0][1] + xyz[2] * mx[0][2];
        float gT = xyz[0] * mx[1][0] + xyz[1] * mx[1][1] + xyz[2] * mx[1][2];
        float bT = xyz[0] * mx[2][0] + xyz[1] * mx[2][1] + xyz[2] * mx[2][2];
        float rD = vc.rgbD[0] * rT;
        float gD = vc.rgbD[1] * gT;
        float bD = vc.rgbD[2] * bT;
        float rAF = (float) Math.pow(vc.fl * Math.abs(rD) / 100.0, 0.42);
        float gAF = (float) Math.pow(vc.fl * Math.abs(gD) / 100.0, 0.42);
        float bAF = (float) Math.pow(vc.fl * Math.abs(bD) / 100.0, 0.42);
        float rA = Math.signum(rD) * 400.0f * rAF / (rAF + 27.13f);
        float gA = Math.signum(gD) * 400.0f * gAF / (gAF + 27.13f);
        float bA = Math.signum(bD) * 400.0f * bAF / (bAF + 27.13f);
        float a = (float) (11.0 * rA + -12.0 * gA + bA) / 11.0f;
        float b = (float) (rA + gA - 2.0 * bA) / 9.0f;
        float u = (20.0f * rA + 20.0f * gA + 21.0f * bA) / 20.0f;
        float p2 = (40.0f * rA + 20.0f * gA + bA) / 20.0f;
        float atanDegrees = (float) Math.atan2(b, a) * 180.0f / (float) Math.PI;
        float hue = atanDegrees < 0 ? atanDegrees + 360.0f : atanDegrees >= 360 ? atanDegrees - 360.0f : atanDegrees;
        float hueRadians = hue * (float) Math.PI / 180.0f;
        float ac = p2 * vc.nbb;
        float j = 100.0f * (float) Math.pow(ac / vc.aw, vc.c * vc.z);
        float q = 4.0f / vc.c * (float) Math.sqrt(j / 100.0f) * (vc.aw + 4.0f) * vc.flRoot;
        float huePrime = hue < 20.14 ? hue + 360 : hue;
        float eHue = 0.25f * (float) (Math.cos(huePrime * Math.PI / 180.0 + 2.0) + 3.8);
        float p1 = 50000.0f / 13.0f * eHue * vc.nc * vc.ncb;
        float t = p1 * (float) Math.sqrt(a * a + b * b) / (u + 0.305f);
        float alpha = (float) Math.pow(t, 0.9) * (float) Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73);
        float c = alpha * (float) Math.sqrt(j / 100.0);
        float m = c * vc.flRoot;
        float s = 50.0f * (float) Math.sqrt(alpha * vc.c / (vc.aw + 4.0f));
        float jStar = (1.0f + 100.0f * 0.007f) * j / (1.0f + 0.007f * j);
        float mStar = 1.0f / 0.0228f * (float) Math.log(1.0f + 0.0228f * m);
        return new Cam16Color(hue, c, j, q, m, s, jStar, mStar * (float) Math.cos(hueRadians), mStar * (float) Math.sin(hueRadians));
    }

    public static Cam16Color fromJch(float j, float c, float h) {
        ViewingConditions vc = ViewingConditions.DEFAULT;
        float q = 4.0f / vc.c * (float) Math.sqrt(j / 100.0) * (vc.aw + 4.0f) * vc.flRoot;
        float m = c * vc.flRoot;
        float alpha = c / (float) Math.sqrt(j / 100.0);
        float s = 50.0f * (float) Math.sqrt(alpha * vc.c / (vc.aw + 4.0f));
        float hueRadians = h * (float) Math.PI / 180.0f;
        float jStar = (1.0f + 100.0f * 0.007f) * j / (1.0f + 0.007f * j);
        float mStar = 1.0f / 0.0228f * (float) Math.log(1.0 + 0.0228 * m);
        return new Cam16Color(h, c, j, q, m, s, jStar, mStar * (float) Math.cos(hueRadians), mStar * (float) Math.sin(hueRadians));
    }

    /** The sRGB colour of this CAM16 colour under the viewing conditions. */
    public int viewed(ViewingConditions vc) {
        float alpha = this.chroma == 0.0 || this.j == 0.0 ? 0.0f : this.chroma / (float) Math.sqrt(this.j / 100.0);
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73), 1.0 / 0.9);
        float hRad = this.hue * (float) Math.PI / 180.0f;
        float eHue = 0.25f * (float) (Math.cos(hRad + 2.0) + 3.8);
        float ac = vc.aw * (float) Math.pow(this.j / 100.0, 1.0 / vc.c / vc.z);
        float p1 = eHue * (50000.0f / 13.0f) * vc.nc * vc.ncb;
        float p2 = ac / vc.nbb;
        float hSin = (float) Math.sin(hRad);
        float hCos = (float) Math.cos(hRad);
        float gamma = 23.0f * (p2 + 0.305f) * t / (23.0f * p1 + 11.0f * t * hCos + 108.0f * t * hSin);
        float a = gamma * hCos;
        float b = gamma * hSin;
        float rA = (460.0f * p2 + 451.0f * a + 288.0f * b) / 1403.0f;
        float gA = (460.0f * p2 - 891.0f * a - 261.0f * b) / 1403.0f;
        float bA = (460.0f * p2 - 220.0f * a - 6300.0f * b) / 1403.0f;
        float rCBase = (float) Math.max(0, 27.13 * Math.abs(rA) / (400.0 - Math.abs(rA)));
        float rC = Math.signum(rA) * (100.0f / vc.fl) * (float) Math.pow(rCBase, 1.0 / 0.42);
        float gCBase = (float) Math.max(0, 27.13 * Math.abs(gA) / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * (100.0f / vc.fl) * (float) Math.pow(gCBase, 1.0 / 0.42);
        float bCBase = (float) Math.max(0, 27.13 * Math.abs(bA) / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * (100.0f / vc.fl) * (float) Math.pow(bCBase, 1.0 / 0.42);
        float rF = rC / vc.rgbD[0];
        float gF = gC / vc.rgbD[1];
        float bF = bC / vc.rgbD[2];
        float[][] mx = ColorConverter.CAM16RGB_TO_XYZ;
        float x = rF * mx[0][0] + gF * mx[0][1] + bF * mx[0][2];
        float y = rF * mx[1][0] + gF * mx[1][1] + bF * mx[1][2];
        float z = rF * mx[2][0] + gF * mx[2][1] + bF * mx[2][2];
        return ColorConverter.xyzToColor(x, y, z);
    }
}
