%PDF-1.4
1 0 obj
<</Type/Catalog/Pages 2 0 R>>
endobj
2 0 obj
<</Type/Pages/Kids[3 0 R 4 0 R 5 0 R]/Count 3/MediaBox[0 0 300 400]>>
endobj
3 0 obj
<</Type/Page/Parent 2 0 R>>
endobj
4 0 obj
<</Type/Page/Parent 2 0 R>>
endobj
5 0 obj
<</Type/Page/Parent 2 0 R>>
endobj
xref
0 6
0000000000 65535 f 
0000000009 00000 n 
0000000054 00000 n 
0000000139 00000 n 
0000000182 00000 n 
0000000225 00000 n 
trailer
<</Size 6/Root 1 0 R>>
startxref
268
%%EOF
